package com.renvofen.jlcam.camera

// the "App Layout" buttons the camera's menu enables
class FeaturesEnable {
  var nightMode = false
  var remoteImagePrint = false
  var localImagePrint = false
}
