stand-in model qinghua.pb
