/*
 * Names of two images from pairs.txt, and the raw same-face flag as read from the file.
 */
package app.facenet

data class PairData(val name1: String, val name2: String, val isSame: String)
