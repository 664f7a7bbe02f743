/*
 * Stand-in for Google Vision's Face (play-services-vision is not served): one face that the stand-in
 * FaceDetector found with OpenCV's cascade. The app only counts them, so it holds nothing.
 */
package com.google.android.gms.vision.face;

public class Face {
}
