/*
 * Lists the three states a decision can take.
 */
package com.pelnolin.allen.study.champ.model

enum class AgentDecisionState { PENDING, CONFIRMED, CANCELLED }
