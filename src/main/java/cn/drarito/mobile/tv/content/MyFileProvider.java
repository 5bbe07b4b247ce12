/*
 * Subclasses FileProvider unchanged, giving it a class of its own.
 */
package cn.drarito.mobile.tv.content;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
