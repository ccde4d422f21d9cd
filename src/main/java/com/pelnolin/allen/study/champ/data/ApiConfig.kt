/*
 * Holds one fixed base URL constant for the network API.
 */
package com.pelnolin.allen.study.champ.data

object ApiConfig {
    val baseUrl: String = "https://studyapp.example/api"
}
