stand-in model sunset.pb
