stand-in model banhua.pb
