package com.network.xf72898.ui

import android.app.Activity

open class BaseActivity : Activity()
