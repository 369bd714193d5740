stand-in model mogu.pb
