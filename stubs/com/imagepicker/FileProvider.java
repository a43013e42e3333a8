// Stand-in for react-native-image-picker's FileProvider (an RN-only library): androidx's FileProvider.
package com.imagepicker;

public class FileProvider extends androidx.core.content.FileProvider {
}
