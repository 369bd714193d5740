stand-in model shuicai.pb
