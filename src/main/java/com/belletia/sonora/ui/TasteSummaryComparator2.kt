package com.belletia.sonora.ui
