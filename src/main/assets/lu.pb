stand-in model lu.pb
