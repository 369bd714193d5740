stand-in model shuimo.pb
