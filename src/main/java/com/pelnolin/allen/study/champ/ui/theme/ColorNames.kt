package com.pelnolin.allen.study.champ.ui.theme

// The lower-case names the screens import: the same colours as Color.kt's. scAccent is the primary
// sky, scNavy the navy ink. (A file of their own: beside ScInk, scInk's getter would clash on the JVM.)
val scInk = ScInk
val scInk2 = ScInk2
val scInk3 = ScInk3
val scPaperSoft = ScPaperSoft
val scSky = ScSky
val scAmber = ScAmber
val scJade = ScJade
val scViolet = ScViolet
val scAccent = ScSky
val scNavy = ScInk
