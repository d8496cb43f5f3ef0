// Merges the local news feeds: the articles of each chosen feed, in the order the feeds were chosen.
function merge(feeds) {
  var articles = [];
  for (var i = 0; i < feeds.length; i++) articles = articles.concat(feeds[i]);
  return articles;
}
