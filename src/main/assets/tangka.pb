stand-in model tangka.pb
