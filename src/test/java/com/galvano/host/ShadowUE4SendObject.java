package com.galvano.host;

import com.galvano.platform.ue4.UE4SendObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The engine's native side of UE4SendObject.nativeRequestJoypleResult: prints each message and
 * keeps it for the tests.
 */
@Implements(UE4SendObject.class)
public class ShadowUE4SendObject {
    static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected void nativeRequestJoypleResult(String msg) {
        MESSAGES.add(msg);
        System.out.println("UE4 <- " + msg);
    }
}
