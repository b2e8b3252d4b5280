package c0

import channels.Producer

typealias a_2 = Producer
