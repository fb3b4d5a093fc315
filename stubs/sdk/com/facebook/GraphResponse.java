package com.facebook;

/** Stand-in for the Facebook SDK's GraphResponse (a type only). */
public class GraphResponse {
}
