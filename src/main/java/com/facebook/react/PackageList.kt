/*
 * Gives the host one fixed list whose only package is MainReactPackage; the host argument is never
 * read.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

// The autolinked packages. React Native's Gradle plugin generates this class from the app's npm
// dependencies; this Maven build links none of them, so the list holds React Native's core package.
class PackageList(@Suppress("UNUSED_PARAMETER") host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage> = arrayListOf(MainReactPackage())
}
