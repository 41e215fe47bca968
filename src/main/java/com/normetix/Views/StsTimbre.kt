/*
 * Holds one timbre record as a read-only value; every field has a default, so it can be built with
 * no arguments.
 */
package com.normetix.Views

/**
 * As a data class, its equals, hashCode and copy use every constructor field, including unlocked.
 */
data class StsTimbre(
    val id:Long = 0,
    val createdAt:String = "",
    val updatedAt:String = "",
    val name:String = "",
    val code:String = "",
    val isp:String = "",
    val ispParameter:String = "",
    val image:String = "",
    val gender:Int = 0,
    val scene:String = "",
    val audio:String = "",
    val unlockType:String = "",
    val sort:Int = 0,
    val enableFlag:Int = 0,
    val unlocked:Boolean = false
)
