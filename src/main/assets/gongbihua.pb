stand-in model gongbihua.pb
