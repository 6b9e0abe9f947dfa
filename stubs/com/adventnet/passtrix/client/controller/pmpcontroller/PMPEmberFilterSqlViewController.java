// Stand-in for the host's filtered SQL table view controller: the SQL view controller, filters filled by the subclass's variables.
package com.adventnet.passtrix.client.controller.pmpcontroller;

public class PMPEmberFilterSqlViewController extends PMPEmberSqlViewController {
}
