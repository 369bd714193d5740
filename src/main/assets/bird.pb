stand-in model bird.pb
