/*
 * Stand-in for the IndicatorSeekBar widget's seek parameters (com.warkiz.widget), which no
 * registry here serves.
 */
package com.warkiz.widget

class SeekParams(val seekBar: IndicatorSeekBar, val progress: Int, val fromUser: Boolean)
