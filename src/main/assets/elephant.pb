stand-in model elephant.pb
