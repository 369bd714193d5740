stand-in model fushihui2.pb
