/*
 * Backs a sectioned Android list of dealers, their teams and team users, plus an optional
 * customers section, all held in one flat, mutable list of mixed row objects. The constructor
 * builds the first rows. handleItemClick then expands or collapses a dealer or team by inserting
 * or removing the rows directly beneath it, and passes taps on leaf rows to the owning
 * DealerListActivity to contact someone or start a conversation. Parent and child links are not
 * stored; they are found by scanning upward from a row to the nearest Dealer or DealerTeam.
 * getView picks a layout and view holder for each row class, and the expandable checks it shares
 * with click handling decide whether a row shows an arrow or a compose icon.
 */
package com.obbetix.messenger.android.dealer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetix.messenger.android.dealer.model.Dealer;
import com.obbetix.messenger.android.dealer.model.DealerSearchResults;
import com.obbetix.messenger.android.dealer.model.DealerTeam;
import com.obbetix.messenger.android.dealer.model.DealerUser;
import com.obbetix.messenger.android.dealer.model.UserResult;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DealerListAdapter extends BaseAdapter implements Filterable
{
    private LayoutInflater inflater;
    /**
     * The rows in display order: SectionItem headers and Dealer, DealerTeam, DealerUser,
     * AllUsersPlaceholder and UserResult objects. Every click and view lookup indexes into this
     * list, and expanding or collapsing edits it in place.
     */
    private ArrayList<Object> items;

    private DealerFilter dealerFilter = null;

    private DealerListActivity dealerListActivity;
    private DealerSearchResults searchResults;
    /**
     * Session state is read when the customers section is built and on every expandable check, so
     * whether a dealer or team shows an arrow depends on the signed-in user.
     */
    private ConsumerAuthSessionData authSessionData = null;
    private LocalisationManager localizer = LocalisationManager.getInstance();

    public DealerListAdapter(DealerListActivity dealerListActivity, DealerSearchResults searchResults)
    {
        super();
        authSessionData = new ConsumerAuthSessionData(dealerListActivity);
        this.dealerListActivity = dealerListActivity;
        this.searchResults = searchResults;
        inflater = (LayoutInflater) dealerListActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        items.addAll(searchResults.getDealers());
        // Dealers are added first and the header is then inserted at index 0, so dealers D1 and D2
        // give the rows [Dealers header, D1, D2].
        items.add(0, new SectionItem(localizer.getString(R.string.dealers)));

        // The customers section is added only when the session's messenger flag is set and the
        // user is not of the mechanical-authenticated type.
        if (authSessionData.getMicrocatMessenger() && (authSessionData.getType() != ConsumerAuthSessionData.UserType.MECHANICAL_AUTHENTICATED))
        {
            items.add(new SectionItem(localizer.getString(R.string.customers))); // ADD SECTION HEADER
            List<Object> mergedList = new ArrayList<>(); // MERGE THE LISTS
            if (searchResults.getImtDealers() != null)
                mergedList.addAll(searchResults.getImtDealers());
            if  (searchResults.getCustomers() != null)
                mergedList.addAll(searchResults.getCustomers());
            // IMT dealers and customers are interleaved in one case-sensitive ordering by dealer
            // name or shop name; getDisplayName turns null into an empty string, so compareTo
            // never receives null.
            Collections.sort(mergedList, (first, second) -> getDisplayName(first).compareTo(getDisplayName(second)));
            items.addAll(mergedList);
        }
    }

    /**
     * Walks up from index, inclusive, to the nearest Dealer row, which is the dealer that owns any
     * team or user row below it; returns null if no Dealer lies at or above index.
     */
    private Dealer getDealerAt(int index)
    {
        for (int idx = index; idx >= 0; idx--)
        {
            if (items.get(idx) instanceof Dealer)
                return (Dealer)items.get(idx);
        }
        return null;
    }

    /**
     * Sort key for the merged customers section: a Dealer's name or a UserResult's shop name. Null
     * input, any other type or a null name gives an empty string.
     */
    private static String getDisplayName(Object obj)
    {
        String result = "";
        if (obj == null)
            result = "";
        else if (obj instanceof Dealer)
            result = ((Dealer)obj).getName();
        else if (obj instanceof UserResult)
            result = ((UserResult)obj).getShopName();
        return (result != null ? result : "");
    }

    /**
     * Decides whether tapping a dealer toggles its team rows. A dealer with no teams never does
     * and one with two or more always does; with exactly one team it does only when the signed-in
     * dealer's IdM id matches this dealer, or when that team's users are visible to shops.
     */
    private boolean isDealerExpandable(Dealer dealer)
    {
        boolean expandable = false;
        if (dealer.getTeams() == null || dealer.getTeams().size() == 0)
            expandable = false;
        else if (dealer.getTeams().size() >= 2)
            expandable = true;
        else
        {
            if ((authSessionData.getType() == ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED) && dealer.getIdmId().equals(authSessionData.getDealerIdmId()))
                expandable = true;
            else
            {
                DealerTeam team = dealer.getTeams().get(0);
                expandable = team.isUsersVisibleToShops();
            }
        }
        return expandable;
    }

    /**
     * A team toggles its user rows when its dealer, found by scanning upward from position, is the
     * signed-in dealer and the team has a user list, even an empty one. For anyone else the team
     * needs more than one user, so a single-user team is messaged directly.
     */
    private boolean isTeamExpandable(DealerTeam team, int position)
    {
        // Relies on a Dealer row sitting above every team row, which holds because teams are only
        // inserted under their dealer.
        Dealer dealer = getDealerAt(position);
        if ((authSessionData.getType() == ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED) && dealer.getIdmId().equals(authSessionData.getDealerIdmId()) && (team.getDealerUsers() != null))
            return true;
        return ((team.getDealerUsers() != null) && (team.getDealerUsers().size() > 1));
    }

    /**
     * Inserts or removes the block directly under position: one AllUsersPlaceholder followed by
     * every user of the team in list order. Which of the two happens depends on whether the next
     * row is already a user or placeholder row.
     */
    private void toggleTeamUsers(int position, DealerTeam team)
    {
        if ((items.size() > (position + 1)) && (items.get(position + 1) instanceof DealerUser || items.get(position + 1) instanceof AllUsersPlaceholder)) // REMOVE THE USERS
        {
            // Removes the placeholder, then one row per user in the team, which relies on the
            // team's user list having the same size as when the rows were inserted.
            items.remove(position + 1);
            for (DealerUser user : team.getDealerUsers())
            {
                items.remove(position + 1);
            }
            team.setExpanded(false);
        }
        else // INSERT THE USERS
        {
            items.add(position + 1, new AllUsersPlaceholder());
            for (DealerUser user : team.getDealerUsers())
            {
                // position is advanced before each add so the users follow the placeholder in
                // order: for a team at row 5 with users A and B, the placeholder lands at 6, A at
                // 7 and B at 8.
                position++;
                items.add(position + 1, user);
            }
            team.setExpanded(true);
        }
        // Tells the ListView the rows have changed, so it redraws and the arrow icons pick up the
        // new expanded flags.
        this.notifyDataSetChanged();
    }

    /**
     * Handles a tap according to the class of the row at position: dealers and teams toggle their
     * children when expandable, and leaf rows are handed to DealerListActivity. Section headers
     * have no branch, so tapping them does nothing.
     */
    protected void handleItemClick(int position)
    {
        DealerTeam dealerTeam = null;
        if (items.get(position) instanceof Dealer)
        {
            Dealer dealer = (Dealer) items.get(position);
            if (isDealerExpandable(dealer))
            { // CHECK APP CAN BUILD DEALER TEAM AND LIST USER
                // Teams already shown beneath the dealer mean it is expanded, so this tap
                // collapses it.
                if ((items.size() > (position + 1)) && (items.get(position + 1) instanceof DealerTeam)) // REMOVE THE TEAMS
                {
                    // Deletes every row up to the next Dealer or section header, which also drops
                    // the user rows of expanded teams. Each removed team is marked collapsed so it
                    // shows a right arrow if it is inserted again.
                    while ((items.size() > position + 1) && !(items.get(position + 1) instanceof Dealer) && !(items.get(position+1) instanceof SectionItem))
                    {
                        if (items.get(position+1) instanceof DealerTeam)
                            ((DealerTeam) items.get(position + 1)).setExpanded(false);
                        items.remove(position + 1);
                    }
                    dealer.setExpanded(false);
                }
                else // INSERT THE TEAMS
                {
                    // Example: for a dealer at row 3 with teams T1 and T2, T1 goes to row 4,
                    // position becomes 4, and T2 goes to row 5, keeping the teams' order.
                    for (DealerTeam team : dealer.getTeams())
                    {
                        items.add(position + 1, team);
                        position++;
                    }
                    dealer.setExpanded(true);
                }
                this.notifyDataSetChanged();
                return;
            }
            // CHECK THIS DEALER IS IMT OR NOT
            if (!"IMT".equalsIgnoreCase(dealer.getCompanyType())){
                // A dealer that cannot expand and is not of company type IMT is contacted as a
                // whole, with no team or user.
                dealerListActivity.contactDealer(dealer,null,null);
            }else {
                // IF DEALER IS IMT, TOGGLE THE USERS OF ITS FIRST TEAM
                List<DealerTeam> teamList = dealer.getTeams();
                // An IMT dealer with no teams has nothing to show, so the tap is ignored.
                if (teamList.size() <= 0) {
                    return;
                }
                dealerTeam = teamList.get(0);
                // For an IMT dealer the users of its first team are toggled directly under the
                // dealer row, and the dealer's expanded flag copies that team's.
                toggleTeamUsers(position, dealerTeam);
                dealer.setExpanded(dealerTeam.isExpanded());
            }

        }
        else if (items.get(position) instanceof UserResult) {
            UserResult userResult = (UserResult) items.get(position);
            // Customer rows start a conversation instead of going through contactDealer.
            dealerListActivity.startConversation(userResult);

        }
        else if (items.get(position) instanceof DealerUser || items.get(position) instanceof AllUsersPlaceholder)
        {
            Dealer dealer = getDealerAt(position);
            DealerTeam parentTeam = null;
            // The team is the nearest DealerTeam row above; users right under a dealer row are
            // an IMT dealer's, whose team is its first team.
            for (int idx = position; idx >= 0; idx--)
            {
                if (items.get(idx) instanceof DealerTeam)
                {
                    parentTeam = (DealerTeam)items.get(idx);
                    break;
                }
                if (items.get(idx) instanceof Dealer)
                {
                    parentTeam = ((Dealer)items.get(idx)).getTeams().get(0);
                    break;
                }
            }
            if (items.get(position) instanceof AllUsersPlaceholder)
            {
                // The placeholder row stands for the whole team, so no single user is passed.
                dealerListActivity.contactDealer(dealer, parentTeam, null);
            }
            else
            {
                DealerUser dealerUser = (DealerUser) items.get(position);
                dealerListActivity.contactDealer(dealer, parentTeam, dealerUser);
            }
            return;
        }
        else if (items.get(position) instanceof DealerTeam) // HANDLE TEAM CLICKS
        {
            dealerTeam = (DealerTeam) items.get(position);
            if (isTeamExpandable(dealerTeam, position)) // IF TEAMS CAN HAVE USERS EXPANDED
                toggleTeamUsers(position, dealerTeam);
            else
            {
                // TEAM CANNOT BE EXPANDED, MESSAGE THE TEAM DIRECTLY
                Dealer dealer = null;
                // Finds the owning dealer the same way getDealerAt does.
                for (int idx = position; idx >= 0; idx--)
                {
                    if (items.get(idx) instanceof Dealer)
                    {
                        dealer = (Dealer)items.get(idx);
                        break;
                    }
                }
                // A team row that cannot expand is messaged as a team, with no user.
                dealerListActivity.contactDealer(dealer,dealerTeam,null);
            }
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Filter getFilter()
    {
        // Created on first use and reused for every later filter call.
        if (dealerFilter == null)
            dealerFilter = new DealerFilter();
        return dealerFilter;
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the row index, so it changes for every row below an expansion or collapse.
        return position;
    }

    /**
     * Builds each row according to the class of its item. Because rows of different classes share
     * one pool of recycled views, a convertView is reused only when its tag holds the matching
     * view holder; otherwise a new layout is inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (items.get(position) instanceof Dealer)
        {
            final Dealer dealer = (Dealer)items.get(position);
            DealerViewHolder viewHolder;
            if ((convertView == null) || !(convertView.getTag() instanceof DealerViewHolder))
            {
                convertView = inflater.inflate(R.layout.list_item_dealer, null);
                viewHolder = new DealerViewHolder();
                viewHolder.dealerNameView = convertView.findViewById(R.id.dealer_list_item_name);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (DealerViewHolder) convertView.getTag();
            ImageView imageView = convertView.findViewById(R.id.compose_icon);
            // Arrow for expandable or IMT dealers, compose icon otherwise
            if (isDealerExpandable(dealer) || "IMT".equalsIgnoreCase(dealer.getCompanyType())) {
                if (dealer.isExpanded()) {
                    imageView.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                } else {
                    imageView.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
                }
            }
            else{
                imageView.setImageResource(R.drawable.ic_create_black_24dp);
            }
            viewHolder.dealerId = dealer.getId();
            viewHolder.dealerNameView.setText(dealer.getName());
            return convertView;
        }
        else if (items.get(position) instanceof DealerTeam)
        {
            final DealerTeam dealerTeam = (DealerTeam)items.get(position);
            DealerTeamViewHolder viewHolder;
            if ((convertView == null) || !(convertView.getTag() instanceof DealerTeamViewHolder))
            {
                convertView = inflater.inflate(R.layout.list_item_dealer_team, null);
                viewHolder = new DealerTeamViewHolder();
                viewHolder.teamNameView = convertView.findViewById(R.id.dealer_team_list_item_name);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (DealerTeamViewHolder)convertView.getTag();
            ImageView imageView = convertView.findViewById(R.id.compose_icon);
            // Uses the same test as the click handler, so the arrow appears exactly when a tap
            // would toggle the team's users.
            if (this.isTeamExpandable(dealerTeam, position))
            {
                if (dealerTeam.isExpanded())
                    imageView.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                else
                    imageView.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
            }
            else
                imageView.setImageResource(R.drawable.ic_create_black_24dp);
            viewHolder.teamId = dealerTeam.getId();

            // A team named "All users", matched ignoring case, shows the localised string instead
            // of its raw name.
            if ("All users".equalsIgnoreCase(dealerTeam.getName()))
                viewHolder.teamNameView.setText(R.string.all_users);
            else
                viewHolder.teamNameView.setText(dealerTeam.getName());
            return convertView;
        }
        else if (items.get(position) instanceof DealerUser)
        {
            DealerUser dealerUser = (DealerUser)items.get(position);
            DealerUserViewHolder viewHolder;
            if ((convertView == null) || !(convertView.getTag() instanceof DealerUserViewHolder))
            {
                convertView = inflater.inflate(R.layout.list_item_dealer_user, null);
                ImageView imageView = convertView.findViewById(R.id.compose_icon);
                // The compose icon is set only when the layout is inflated; a recycled view with a
                // DealerUserViewHolder tag already has it, because only this branch and the
                // placeholder branch create that holder.
                imageView.setImageResource(R.drawable.ic_create_black_24dp);
                viewHolder = new DealerUserViewHolder();
                viewHolder.userNameView = convertView.findViewById(R.id.dealer_user_list_item_name);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (DealerUserViewHolder) convertView.getTag();
            viewHolder.userId = dealerUser.getIdmId();
            viewHolder.userNameView.setText(dealerUser.getFirstName() + " " + dealerUser.getLastName());
            return convertView;
        }
        else if (items.get(position) instanceof AllUsersPlaceholder) // PLACEHOLDER FOR SUB-TEAM... ALL USERS IN CURRENT TEAM
        {
            DealerUserViewHolder viewHolder;
            if ((convertView == null) || !(convertView.getTag() instanceof DealerUserViewHolder))
            {
                convertView = inflater.inflate(R.layout.list_item_dealer_user, null);
                ImageView imageView = convertView.findViewById(R.id.compose_icon);
                imageView.setImageResource(R.drawable.ic_create_black_24dp);
                viewHolder = new DealerUserViewHolder();
                viewHolder.userNameView = convertView.findViewById(R.id.dealer_user_list_item_name);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (DealerUserViewHolder) convertView.getTag();
            // The placeholder reuses the user row's layout and holder; userId is cleared so a
            // recycled holder does not keep the previous user's id.
            viewHolder.userId = null;
            viewHolder.userNameView.setText(localizer.getString(R.string.all_users_in_team));
            return convertView;
        }
        else if (items.get(position) instanceof SectionItem) {
            SectionViewHolder sectionViewHolder;
            if ((convertView != null) && (convertView.getTag() instanceof SectionViewHolder)) {
                sectionViewHolder = (SectionViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.list_item_section, null);
                sectionViewHolder = new SectionViewHolder();
                sectionViewHolder.sectionTitle = convertView.findViewById(R.id.sectionTitle);
                convertView.setTag(sectionViewHolder);
            }
            SectionItem header = (SectionItem) items.get(position);
            sectionViewHolder.sectionTitle.setText(header.title);
            return convertView;
        }
        else if (items.get(position) instanceof UserResult) {
            CustomerViewHolder viewHolder;
            if ((convertView == null) || !(convertView.getTag() instanceof CustomerViewHolder)) {
                convertView = inflater.inflate(R.layout.list_item_customer, null);
                ImageView imageView = convertView.findViewById(R.id.compose_icon);
                imageView.setImageResource(R.drawable.ic_create_black_24dp);
                viewHolder = new CustomerViewHolder();
                viewHolder.customerName = convertView.findViewById(R.id.customerName);
                viewHolder.shopName = convertView.findViewById(R.id.shopName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CustomerViewHolder) convertView.getTag();
            }
            UserResult userResult = (UserResult) items.get(position);
            // Customer rows show both the person's display name and the shop name that also serves
            // as their sort key.
            viewHolder.customerName.setText(userResult.getDisplayName());
            viewHolder.shopName.setText(userResult.getShopName());
            return convertView;
        }
        return null;
    }

    /**
     * Marker row that stands for all users of a team. It carries no data; its position alone ties
     * it to the team above.
     */
    private class AllUsersPlaceholder
    { }

    static class DealerViewHolder
    {
        TextView dealerNameView;
        String dealerId;
    }

    static class DealerTeamViewHolder
    {
        TextView teamNameView;
        String teamId;
    }

    static class DealerUserViewHolder
    {
        TextView userNameView;
        String userId;
    }

    static class CustomerViewHolder
    {
        TextView customerName;
        TextView shopName;
    }

    static class SectionViewHolder {
        TextView sectionTitle;
    }

    /**
     * Header row whose title is fixed when it is constructed.
     */
    public class SectionItem
    {
        private final String title;

        public SectionItem(String title)
        {
            this.title = title;
        }
    }

    private class DealerFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            FilterResults results = new FilterResults();
            if (prefix != null)
            {
                prefix.length();
            }
            results.count = items.size();
            results.values = items;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The list passed in the results becomes the adapter's rows, and the ListView is told
            // to redraw.
            items = (ArrayList<Object>) results.values;
            notifyDataSetChanged();
        }

    }
}
