stand-in model yusan.pb
