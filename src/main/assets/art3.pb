stand-in model art3.pb
