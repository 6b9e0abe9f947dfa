// Stand-in for the host's web constants interface (the first commit implements it but reads no constant).
package com.adventnet.client.util.web;

public interface WebConstants {
}
