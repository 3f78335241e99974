/*
 * Loads every grade's textbook list from bundled JSON assets and shows them in a three-column
 * grid, with a full-width grade title above each grade's books. onCreate fills bookData once, as a
 * flat list where a String marks a grade title and a BookList.Item marks a book. onCreateView then
 * hands that same list to a MultiTypeAdapter. The adapter picks a binder by the element's class,
 * and the grid's span lookup picks a width from the same class. onCreate must therefore have run
 * before the view is built, or the grid has nothing to show.
 */
package com.lt.box.book.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.R;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.multitype.BookViewBinder;
import com.lt.box.book.multitype.GradeTitleViewBinder;
import com.lt.box.comm.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public class BookMainAllFragment extends Fragment {
    private static final String TAG = BookMainAllFragment.class.getSimpleName();
    private MultiTypeAdapter mAdapter;
    /**
     * Untyped on purpose: it mixes String grade titles and BookList.Item books, and the class of
     * each element decides both its binder and its grid span.
     */
    private List bookData = new ArrayList<>();
    /**
     * Twelve terms, two per grade; their order must match the asset file naming computed in
     * onCreate.
     */
    private static final String[] grades = new String[]{
            "一年级上", "一年级下", "二年级上", "二年级下" , "三年级上" , "三年级下" , "四年级上" , "四年级下" , "五年级上" , "五年级下" , "六年级上" , "六年级下"
    };

    public BookMainAllFragment() {
        // Required empty public constructor
    }

    public static BookMainAllFragment newInstance() {
        BookMainAllFragment fragment = new BookMainAllFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate");

        for (int i = 0; i < grades.length; i++) {
            // Even indexes are first terms ("a") and odd indexes second terms ("b") of grade
            // i/2+1; e.g. i=0 gives "1a.json", i=5 gives 3 and "3b.json", i=11 gives "6b.json".
            String filename = i % 2 == 0 ? (i / 2 +1)+"a.json" : (i / 2 +1)+"b.json";
            String json = Tools.getFileFromAssets(getContext(),filename);
            BookList bookList = Tools.getJsonClass(json,BookList.class);

            // The title is added before that grade's items, so each header directly precedes its
            // books in the flat list.
            bookData.add(grades[i]);
            for(BookList.Sections sections : bookList.sections){
                for(BookList.Item item : sections.item){
                    bookData.add(item);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_book_main_all, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv);


        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),3);
        // Titles (and any other non-book element) take all 3 columns so they sit on their own row;
        // each book takes 1 column, giving three books per row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(bookData.get(position) instanceof  String){
                    return 3;
                }else if(bookData.get(position) instanceof BookList.Item){
                    return 1;
                }else{
                    return 3;
                }
            }
        });

        // Binders are matched by element class, so every type placed into bookData needs a
        // register call here.
        mAdapter = new MultiTypeAdapter();
        mAdapter.register(String.class,new GradeTitleViewBinder(getActivity()));
        mAdapter.register(BookList.Item.class,new BookViewBinder(getActivity()));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(mAdapter);

        // The adapter uses bookData directly, so the order built in onCreate is the display order.
        mAdapter.setItems(bookData);
        mAdapter.notifyDataSetChanged();

        return rootView;
    }
}
