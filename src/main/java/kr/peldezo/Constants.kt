/*
 * Declares an empty class with no members or behavior.
 */
package kr.peldezo

class Constants
