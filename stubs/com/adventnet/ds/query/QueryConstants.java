// Stand-in for the host's query constants: comparison operators of Criteria, as the callers use them.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int IN = 8;
}
