stand-in model davit.pb
