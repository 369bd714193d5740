stand-in model qingtong.pb
