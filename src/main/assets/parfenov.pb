stand-in model parfenov.pb
