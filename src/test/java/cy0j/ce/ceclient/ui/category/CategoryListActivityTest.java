/*
 * Opens the two-level category screen and waits for the server's categories. It checks the
 * level-two list for the first level-one category, then switches to the second level-one category.
 * Choosing a level-two row starts product search with both chosen categories.
 */
package cy0j.ce.ceclient.ui.category;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.category.CategoryManager;
import cy0j.ce.ceclient.category.entites.CategoryOneEntity;
import cy0j.ce.ceclient.category.entites.CategoryTwoEntity;
import cy0j.ce.ceclient.ui.product.ProductSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryListActivityTest extends AppTestBase {

	@Test
	public void levelTwoChoiceOpensSearchWithBothCategories() {
		CategoryListActivity act = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ListView one = (ListView) act.findViewById(R.id.listview_cate_one);
		ListView two = (ListView) act.findViewById(R.id.listview_cate_two);
		// The level-two list fills only after the server reply, with three rows for the first
		// category.
		waitFor(() -> two.getChildCount() == 3);
		assertEquals(3, one.getChildCount());
		// Row 0 of level two is an "all" entry for the chosen level-one category.
		assertEquals("全部零食饮料", text(two.getChildAt(0), R.id.txt_name));
		// The manager keeps the three level-one categories it loaded.
		assertEquals(3, CategoryManager.getInstance().getList().size());

		// Chooses the second level-one category (position 1, id 1).
		one.performItemClick(one.getChildAt(1), 1, 1);
		waitFor(() -> "全部水果生鲜".equals(text(two.getChildAt(0), R.id.txt_name)));
		assertEquals("蔬菜", text(two.getChildAt(2), R.id.txt_name));
		// Row 1 is the first real subcategory, c21, since row 0 is the "all" entry.
		two.performItemClick(two.getChildAt(1), 1, 1);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ProductSearchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("c2", ((CategoryOneEntity) next.getSerializableExtra(ProductSearchActivity.INTENT_KEY_CATEGORY1)).getId());
		assertEquals("c21", ((CategoryTwoEntity) next.getSerializableExtra(ProductSearchActivity.INTENT_KEY_CATEGORY2)).getId());
	}
}
