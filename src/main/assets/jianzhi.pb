stand-in model jianzhi.pb
