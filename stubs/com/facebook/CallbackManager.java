// Stand-in: the Facebook SDK's callback manager, which U8LoginContext's Facebook sign-in takes.
package com.facebook;

/**
 * Empty class here; Facebook's is an interface.
 */
public class CallbackManager {
}
