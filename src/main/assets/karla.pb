stand-in model karla.pb
