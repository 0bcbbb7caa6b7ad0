package com.weltaren.example

import android.app.Activity

/** The example app's launch activity; deep links that open the app arrive here. */
class MainActivity : Activity()
