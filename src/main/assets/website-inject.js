// Page helpers for the subscription website: "style" adds the clean style sheet, "key" fills the
// site's access key field, "card" fills the payment form and returns 0 when none is found.
function calmevoWebsiteAction(mode, value) {
  function set(input, text) {
    var setter = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set;
    setter.call(input, text);
    input.dispatchEvent(new Event('input', {bubbles: true}));
    input.dispatchEvent(new Event('change', {bubbles: true}));
  }
  function find(selectors) {
    for (var i = 0; i < selectors.length; i++) {
      var input = document.querySelector(selectors[i]);
      if (input) return input;
    }
    return null;
  }
  if (mode === 'style') {
    var style = document.getElementById('calmevo-clean') || document.createElement('style');
    style.id = 'calmevo-clean';
    style.textContent = value;
    (document.head || document.documentElement).appendChild(style);
    return 1;
  }
  if (mode === 'key') {
    var key = find(['input[name="key"]', 'input[id*="key" i]', 'input[name*="key" i]']);
    if (!key) return 0;
    set(key, value);
    return 1;
  }
  if (mode === 'card') {
    var number = find(['input[autocomplete="cc-number"]', 'input[name*="cardnumber" i]', 'input[name*="card_number" i]', 'input[id*="cardnumber" i]']);
    if (!number) return 0;
    set(number, value.number);
    var expiry = find(['input[autocomplete="cc-exp"]', 'input[name*="exp" i]', 'input[id*="exp" i]']);
    if (expiry) set(expiry, value.expiry);
    var cvv = find(['input[autocomplete="cc-csc"]', 'input[name*="cvc" i]', 'input[name*="cvv" i]', 'input[id*="cvc" i]']);
    if (cvv) set(cvv, value.cvv);
    return 1;
  }
  return 0;
}
