/*
 * Public class with no fields or methods.
 */
package com.evmetor.ui.document.pdf_reader;

public class AnnotationMaps {
}
