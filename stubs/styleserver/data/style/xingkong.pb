stand-in model xingkong.pb
