/*
 * Declares an empty public class in the reader package, with no fields or methods.
 */
package com.evmetor.ui.reader;

public class AnnotationMaps {

}
