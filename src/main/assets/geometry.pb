stand-in model geometry.pb
