package com.dalvefen.sg.common;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ApiRequestTest {

    @Test
    public void requestsBuiltBackToBackGetDistinctIds() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            ids.add(new ApiRequest<>().requestId);
        }
        assertEquals(100, ids.size());
    }
}
