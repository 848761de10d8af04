/*
 * Shows a tappable list of organization names loaded through PhonebookManager and hands the chosen
 * one to the login workflow. onCreate builds the views and then asks for the phonebook. The answer
 * arrives later on the main thread, in onPhonebookLoaded or onPhonebookLoadFailed, and each of
 * those only replaces the list contents or the status text. The organizations list and the adapter
 * are filled in the same order, so a tapped row position indexes straight into organizations.
 */
package epic.mychart.android.library.prelogin.organizationSelection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData;
import com.brivitra.patientengagement.core.general.CoreActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.customobjects.PhonebookEntryList;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager;

/**
 * Lists the phonebook's organizations by name. Picking one asks the login screen to make it a
 * favourite and show its card, and closes this screen.
 */
public class OrgSelectionActivity extends CoreActivity implements PhonebookManager.PhonebookLoadCallback {

    /**
     * Kept sorted and in step with the adapter: row i of the list shows the name of
     * organizations.get(i).
     */
    private final List<WebServer> organizations = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    public static Intent makeIntent(Context context) {
        return new Intent(context, OrgSelectionActivity.class);
    }

    public static void launch(Context context) {
        context.startActivity(makeIntent(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_org_selection_title);
        ListView list = new ListView(this);
        emptyView = new TextView(this);
        // Stays visible while the list is empty, so it reads as a loading message until a callback
        // swaps its text.
        emptyView.setText(R.string.wp_org_selection_loading);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> select(organizations.get(position)));
        FrameLayout root = new FrameLayout(this);
        root.addView(list);
        root.addView(emptyView);
        // Once this is the empty view, the list hides the text whenever it has rows and shows it
        // whenever it has none.
        list.setEmptyView(emptyView);
        setContentView(root);
        PhonebookManager.loadPhonebook(this, this);
    }

    @Override
    public void onPhonebookLoaded(PhonebookEntryList entryList, boolean retrievedFromCache, boolean cacheSourceChanged) {
        organizations.clear();
        organizations.addAll(entryList.getEntries());
        // Sorts by name without regard to case, so "alpha" comes before "Beta"; String.valueOf
        // turns a null name into the text "null" rather than passing null to the comparator.
        organizations.sort(Comparator.comparing(server -> String.valueOf(server.getOrganizationName()), String.CASE_INSENSITIVE_ORDER));
        adapter.clear();
        for (WebServer server : organizations) {
            adapter.add(server.getOrganizationName());
        }
        // Seen only if the phonebook had no entries; otherwise the filled list hides it.
        emptyView.setText(R.string.wp_org_selection_empty);
    }

    @Override
    public void onPhonebookLoadFailed(ErrorResponse errorResponse) {
        emptyView.setText(R.string.wp_org_selection_load_error);
    }

    private void select(WebServer server) {
        LoginFragment.launchLoginWorkflow(this, new LoginWorkflowData(server.getOrgId(), LoginWorkflowData.Workflow.OrgSelectInternal.INSTANCE));
        finish();
    }
}
