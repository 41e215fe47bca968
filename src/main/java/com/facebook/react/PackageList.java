/*
 * Supplies the React packages the app registers: getPackages builds the core shell package
 * followed by AsyncStoragePackage and ReactNativeBlobUtilPackage.
 */
package com.facebook.react;

import com.ReactNativeBlobUtil.ReactNativeBlobUtilPackage;
import com.facebook.react.shell.MainReactPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;

import java.util.ArrayList;
import java.util.Arrays;

/** What React Native's autolinking generates: the packages of the linked libraries. */
public class PackageList {
  /**
   * The host argument is accepted but not kept, so the list never depends on it.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    // Each call creates new package instances in a new mutable list, so callers can add to it
    // without affecting later calls.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(null),
      new AsyncStoragePackage(),
      new ReactNativeBlobUtilPackage()
    ));
  }
}
