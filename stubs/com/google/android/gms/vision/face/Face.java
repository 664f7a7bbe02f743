/*
 * Plain stand-in for Google Vision's Face (play-services-vision is not served). The stand-in
 * detector finds none, so none is ever made.
 */
package com.google.android.gms.vision.face;

public class Face {
}
