stand-in model cat.pb
