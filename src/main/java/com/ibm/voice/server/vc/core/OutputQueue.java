package com.ibm.voice.server.vc.core;

import java.util.ArrayList;

/**
 * The Output items of one flush, in play order.
 */
final class OutputQueue extends ArrayList {
}
