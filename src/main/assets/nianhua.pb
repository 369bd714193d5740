stand-in model nianhua.pb
