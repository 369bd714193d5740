stand-in model blackhole.pb
