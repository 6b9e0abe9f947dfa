// Stand-in for the host's SQL table view controller: the view's SQL template with its variables filled.
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.view.web.DefaultViewController;

public class PMPEmberSqlViewController extends DefaultViewController {
}
