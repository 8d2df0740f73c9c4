// Stand-in for the push messaging library's message base class.
package com.google.firebase.messaging;

public abstract class a {
}
