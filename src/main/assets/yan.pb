stand-in model yan.pb
