// Stand-in for React Native's ViewManager (react-android), whose runtime can't load on this JVM.
// This project has no view managers; packages return an empty list of them.
package com.facebook.react.uimanager

/**
 * Has no members, unlike React Native's.
 */
abstract class ViewManager<T, C>
