package com.melrebex.app

import com.facebook.react.ReactPackage

// Packages that only one build type adds. This build has a single build type, which adds none.
fun buildTypePackages(): List<ReactPackage> = emptyList()
