/*
 * Kotlin helpers for runtime permissions, grouped by feature. Each check function tests one fixed
 * permission array through hasPermissions, and each request function asks for the same array under
 * its own request code. The request is asynchronous: the user's answer arrives later in the
 * activity's onRequestPermissionsResult under that code, so the caller has to check again there.
 */
package com.bratator.courier.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Request codes of the permission requests below; callers' onRequestPermissionsResult match them. */
const val REQUEST_CODE_RECORD_AUDIO = 10001
const val REQUEST_CODE_CAMERA = 10002
const val REQUEST_CODE_READ_WRITE = 10003
const val REQUEST_CODE_CALL_PHONE = 10004

private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
private val RECORD_AUDIO_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO)
private val CALL_PHONE_PERMISSIONS = arrayOf(Manifest.permission.CALL_PHONE)
/**
 * The arrays are private so that a feature's check and its request use the same list. READ_WRITE
 * asks for both storage permissions at once, and its check passes only when both are granted.
 */
private val READ_WRITE_PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * True when every one of permissions is granted.
 */
fun hasPermissions(context: Context, permissions: Array<out String>): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

fun checkCameraPermissions(activity: Activity): Boolean = hasPermissions(activity, CAMERA_PERMISSIONS)

/**
 * Returns at once. The grant result comes later with REQUEST_CODE_CAMERA, and the other request
 * functions behave the same way with their own codes.
 */
fun requestCameraPermissions(activity: Activity) =
    ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_CODE_CAMERA)

fun checkRecordAudioPermissions(activity: Activity): Boolean = hasPermissions(activity, RECORD_AUDIO_PERMISSIONS)

fun requestRecordAudioPermissions(activity: Activity) =
    ActivityCompat.requestPermissions(activity, RECORD_AUDIO_PERMISSIONS, REQUEST_CODE_RECORD_AUDIO)

fun checkCallPhonePermissions(activity: Activity): Boolean = hasPermissions(activity, CALL_PHONE_PERMISSIONS)

fun requestCallPhonePermissions(activity: Activity) =
    ActivityCompat.requestPermissions(activity, CALL_PHONE_PERMISSIONS, REQUEST_CODE_CALL_PHONE)

fun checkReadWritePermissions(activity: Activity): Boolean = hasPermissions(activity, READ_WRITE_PERMISSIONS)

fun requestReadWritePermissions(activity: Activity) =
    ActivityCompat.requestPermissions(activity, READ_WRITE_PERMISSIONS, REQUEST_CODE_READ_WRITE)
