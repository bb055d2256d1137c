package com.renvavo.orfun.customs

/** One block of the wheel: the text drawn on it, an icon resource and its background colour. */
class LuckyItem(val text: String, val icon: Int, val color: Int)
